package com.selravia.lib.map;

public final class R {
    public static final class drawable {
        public static final int fix_point=0x7f02001c;
        public static final int fixed_offline=0x7f02001d;
        public static final int fixed_online=0x7f02001e;
        public static final int input_over=0x7f020020;
        public static final int invisible=0x7f020021;
        public static final int iv_offline=0x7f020022;
        public static final int iv_online=0x7f020023;
        public static final int login_input=0x7f02002b;
        public static final int pop=0x7f02003e;
        public static final int qq_edit_login=0x7f020058;
        public static final int vehicle=0x7f02007d;
        public static final int vehicle_=0x7f02007e;
    }
    public static final class id {
        public static final int atmapsView=0x7f0b0025;
        public static final int device_name=0x7f0b0063;
        public static final int linearLayout=0x7f0b0027;
        public static final int locus_lock=0x7f0b008a;
        public static final int row_1=0x7f0b007a;
        public static final int row_2=0x7f0b007f;
        public static final int searchDevice=0x7f0b0026;
        public static final int searchList=0x7f0b0029;
        public static final int searchResult=0x7f0b0028;
        public static final int tv_direction=0x7f0b0082;
        public static final int tv_lat=0x7f0b0086;
        public static final int tv_lon=0x7f0b0084;
        public static final int tv_position=0x7f0b0088;
        public static final int tv_speed=0x7f0b0080;
        public static final int tv_status=0x7f0b007d;
        public static final int tv_time=0x7f0b007b;
        public static final int vehicle_direction=0x7f0b0083;
        public static final int vehicle_lat=0x7f0b0087;
        public static final int vehicle_lock=0x7f0b008c;
        public static final int vehicle_lon=0x7f0b0085;
        public static final int vehicle_position=0x7f0b0089;
        public static final int vehicle_show_locus=0x7f0b008b;
        public static final int vehicle_speed=0x7f0b0081;
        public static final int vehicle_status=0x7f0b007e;
        public static final int vehicle_time=0x7f0b007c;
        public static final int video_buttons=0x7f0b008d;
    }
    public static final class layout {
        public static final int mapabc=0x7f03000c;
        public static final int search_item=0x7f030013;
        public static final int vehicle_taped=0x7f030019;
    }
    public static final class string {
        public static final int _dir_east=0x7f07000d;
        public static final int _dir_ne=0x7f07000c;
        public static final int _dir_north=0x7f07000b;
        public static final int _dir_nw=0x7f070012;
        public static final int _dir_se=0x7f07000e;
        public static final int _dir_south=0x7f07000f;
        public static final int _dir_sw=0x7f070010;
        public static final int _dir_unknow=0x7f07000a;
        public static final int _dir_west=0x7f070011;
        public static final int _direction=0x7f070014;
        public static final int _latitude=0x7f070016;
        public static final int _location=0x7f070017;
        public static final int _longitude=0x7f070015;
        public static final int _speed=0x7f070013;
        public static final int _startLock=0x7f070003;
        public static final int _startTrack=0x7f070001;
        public static final int _status=0x7f070019;
        public static final int _stopLock=0x7f070002;
        public static final int _stopTrack=0x7f070000;
        public static final int _stt_emergency=0x7f070008;
        public static final int _stt_normal=0x7f070005;
        public static final int _stt_overline=0x7f070007;
        public static final int _stt_overspeed=0x7f070006;
        public static final int _stt_unavailable_time=0x7f070009;
        public static final int _stt_unknow=0x7f070004;
        public static final int _time=0x7f070018;
    }
    public static final class style {
        public static final int button_text=0x7f080000;
        public static final int tip_text=0x7f080001;
    }
}
