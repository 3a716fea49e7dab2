/*
 * Edits per-server stream settings (resolution, stream type, codec algorithm, bit rate, frame
 * rate, delay and P2P) on a preference screen. The server is chosen by the index passed under
 * Login.SERVER_INDEX. On resume, the ParamFilter values for that index are pushed into the
 * preference widgets. On pause, they are read back from the widgets and written with
 * ParamFilter.updateServer. A change listener enables only the controls that match the selected
 * stream type.
 */
package com.selravia.mcu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.selravia.mcu.util.ListPreferenceWithCustomResult;
import com.selravia.mcu.util.ParamFilter;
import com.selravia.mcu.util.SeekbarPreference;

import junit.framework.Assert;

public class Setter 
    extends PreferenceActivity 
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * The maximums set each seek bar's upper bound, and both bars use a minimum of 1.
     */
    public static final int Def_BitRate=256;
    public static final int Max_BitRate=1000;
    public static final int Def_FrmRate=8;
    public static final int Max_FrmRate=30;
    
    public static final String KEY_RESOLUTION_LIST="list_resolution";
    public static final String KEY_STREAM_LIST="list_stream";
    public static final String KEY_BITRATE="clear_num";
    public static final String KEY_FRAMERATE="flue_num";
    public static final String KEY_P2P="key_use_p2p_mode";
    public static final String KEY_ALG_LIST="list_alg";
    
    ListPreferenceWithCustomResult list_resolution;
    ListPreferenceWithCustomResult list_stream;
    ListPreferenceWithCustomResult list_alg;
    CheckBoxPreference cb_p2p;
    SeekbarPreference bitRate;
    SeekbarPreference frameRate;
    SeekbarPreference mMaxDelay;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
        list_resolution=(ListPreferenceWithCustomResult) findPreference(KEY_RESOLUTION_LIST);
        list_resolution.setResults(getResources().getStringArray(R.array.resolution_results));
        list_stream=(ListPreferenceWithCustomResult) findPreference(KEY_STREAM_LIST);
        list_alg=(ListPreferenceWithCustomResult) findPreference(KEY_ALG_LIST);
        bitRate=(SeekbarPreference) findPreference(KEY_BITRATE);
        Assert.assertNotNull(bitRate);
        bitRate.setText(getString(R.string._clear),
                getString(R.string._much_clear));
        bitRate.setMaxMin(Max_BitRate,1);
        frameRate=(SeekbarPreference) findPreference(KEY_FRAMERATE);
        Assert.assertNotNull(frameRate);
        frameRate.setText(getString(R.string._fluency),
                getString(R.string._much_fluency));
        frameRate.setMaxMin(Max_FrmRate,1);
        mMaxDelay=(SeekbarPreference) findPreference("fix_delay");
        // The delay bar allows 0, unlike the bit rate and frame rate bars.
        mMaxDelay.setMaxMin(3000, 0);
        cb_p2p=(CheckBoxPreference)findPreference(KEY_P2P);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
        show();
    }
    
    private void show(){
        // The caller must supply the server index, and the assertion fails when the extra is
        // missing (-1).
        int index=getIntent().getIntExtra(Login.SERVER_INDEX, -1);
        Assert.assertNotSame(-1, index);
        ParamFilter pf=ParamFilter.getServer(this, index);
        String resolution=pf.resolution;
        String streamType=getString(ParamFilter.streamType2nameIdx(pf.streamType));
        String alg=pf.alg;
        list_stream.setValue(streamType);
        list_resolution.setValue(resolution);
        list_alg.setValue(alg);
        frameRate.setProgress(pf.frameRate);
        bitRate.setProgress(pf.bitRate);
        mMaxDelay.setProgress(pf.mMaxDelay);
        cb_p2p.setChecked(pf.p2p);
        // The stream check is run directly so enabled states match the loaded value, even if
        // setValue produced no change event.
        onSharedPreferenceChanged(getPreferenceScreen().getSharedPreferences()
                ,KEY_STREAM_LIST);
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        // The listener is unregistered before saving, and save() reads from the widgets rather
        // than from SharedPreferences.
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
        save();
    }
    
    private void save(){
        int index=getIntent().getIntExtra(Login.SERVER_INDEX, -1);
        Assert.assertNotSame(-1, index);
        ParamFilter pf=ParamFilter.getServer(this, index);
        pf.resolution=list_resolution.getValue();
        pf.streamType=ParamFilter.name2streamType(this,list_stream.getValue());
        pf.frameRate=frameRate.getProgress();
        pf.bitRate=bitRate.getProgress();
        pf.p2p=cb_p2p.isChecked();
        pf.alg=list_alg.getValue();
        pf.mMaxDelay=mMaxDelay.getProgress();
        ParamFilter.updateServer(this, index, pf);
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        if (key.equals(KEY_STREAM_LIST)){
            String[ ] streamType = getResources().getStringArray(R.array.stream_entries);
            // The sentinel default makes the assertion fail if the stream key has no stored value.
            String defValue = "can't be";
            String szTranscode = sharedPreferences.getString(key, defValue);
            Assert.assertNotSame(defValue, szTranscode);
            // Transcoding means the first stream_entries item is selected. That enables the
            // algorithm, rate and resolution controls, and forces P2P off and disabled. Any other
            // stream type reverses all five settings.
            boolean bIsTranscode = szTranscode.equals(streamType[0]);
            list_alg.setEnabled(bIsTranscode);
            frameRate.setEnabled(bIsTranscode);
            bitRate.setEnabled(bIsTranscode);
            list_resolution.setEnabled(bIsTranscode);
            if (bIsTranscode) {
                cb_p2p.setChecked(false);
            }
            cb_p2p.setEnabled(!bIsTranscode);
        }
    }

    /**
     * 根据列表项对应的desc得到真实的值（desc中空格前的部分）
     */
    public static String resolutionDesc2Value(String desc) {
        // Example: "640x480 VGA" gives "640x480". Both "640x480" and "a b c" give null, and so
        // does a null input.
        String res = null;
        if (desc != null) {
            String[] temp = desc.split(" ");// 只有恰好分成两段时才取第一段
            if (temp.length == 2) {
                res = temp[0];
            }
        }
        return res;
    }
    
    @Override
    public void onBackPressed() {
        // Backing out reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
    
}
