/*
 * Static helpers for reading the local network address, parsing numbers with a fallback,
 * converting between ints and bytes in either byte order, checking and sizing files and
 * directories, mapping file suffixes to MIME types, writing and reading length-prefixed records,
 * and turning NUL-padded C strings into Java strings. The only shared state is the logger and the
 * class lock that every synchronized static method holds, so the writers and readFromFile never
 * overlap. The record format is a 4-byte big-endian length, built by IntToBytes, followed by the
 * body; readFromFile parses it back with bytesToInt.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Logger;

public class CommonMethod {

  private static final int MAKE_DIRS_ERROR = -1;
  private static final int MAKE_DIRS_EXCEPTION = -2;
  private static Logger log = Logger.getLogger("util");
  
  public static String getLocalIpAddress() { 
      // Each address is stored in ip before the loopback test, so when every interface has only
      // loopback addresses the last one seen is returned; null comes back only when there are no
      // addresses at all or enumeration fails.
      String ip = null; 
      try { 
          Enumeration<NetworkInterface> en = NetworkInterface 
                  .getNetworkInterfaces(); 
          while (en.hasMoreElements()) { 
              NetworkInterface intf = en.nextElement(); 
              Enumeration<InetAddress> enumIpAddr = intf 
                      .getInetAddresses(); 
              while (enumIpAddr.hasMoreElements()) { 
                  InetAddress inetAddress = enumIpAddr.nextElement(); 
                  ip = inetAddress.getHostAddress();
                  if (!inetAddress.isLoopbackAddress()) { 
                      ip = inetAddress.getHostAddress(); 
                      return ip; 
                  } 
              } 
          } 
      } catch (SocketException ex) { 
          log.warning("SocketException : " + ex.toString()); 
      } 
      return ip; 
  }  

  /**
   * Compares with obj.equals, so a null obj returns -1 without reading arr, while null entries in
   * arr are simply skipped as unequal.
   */
  public static int indexInArray(Object obj, Object[] arr) {
    if (obj != null) {
      for (int i = 0; i < arr.length; i++) {
        if (obj.equals(arr[i])) {
          return i;
        }
      }
      return -1;
    } else {
      return -1;
    }
  }

  /**
   * Each pair of hex digits fills one byte, e.g. "0aff" gives {0x0a, -1}, because 255 parsed as a
   * short wraps to -1 when cast to byte; the check rejects arrays too short to take every pair.
   */
  public static void string2Hex(String strHex, byte[] hex) {
    if (hex.length * 2 < strHex.length()) {
      throw new RuntimeException("string's length should be twice as array's");
    }
    for (int i = 0; i < strHex.length(); i += 2) {
      hex[i / 2] = (byte) (Short.parseShort(strHex.substring(i, i + 2), 16));
    }
  }

  /**
   * The do/while(false) is a breakable block: null input or a NumberFormatException leaves nRet at
   * the caller's fallback, e.g. parseInt("x", -1) returns -1.
   */
  public static int parseInt(String src, int nImpossible) {
    int nRet = nImpossible;

    do {
      if (src == null)
        break;

      try {
        nRet = Integer.parseInt(src);
      } catch (NumberFormatException e) {
        break;
      }
    } while (false);

    return nRet;
  }

  public static double parseDouble(String src, double impossible) {
    double nRet = impossible;

    do {
      if (src == null) {
        break;
      }

      try {
        nRet = Double.parseDouble(src);
      } catch (NumberFormatException e) {
        break;
      }
    } while (false);

    return nRet;
  }

  /**
   * Little-endian puts the low byte first: 0x01020304 gives {04,03,02,01}, big-endian gives
   * {01,02,03,04}.
   */
  public static byte[] IntToBytes(int n, boolean littleEndian) {
    byte[] b = new byte[4];
    if (littleEndian) {
      b[0] = (byte) (n & 0xff);
      b[1] = (byte) ((n >> 8) & 0xff);
      b[2] = (byte) ((n >> 16) & 0xff);
      b[3] = (byte) ((n >> 24) & 0xff);
    } else {
      b[3] = (byte) (n & 0xff);
      b[2] = (byte) ((n >> 8) & 0xff);
      b[1] = (byte) ((n >> 16) & 0xff);
      b[0] = (byte) ((n >> 24) & 0xff);
    }
    return b;
  }

  public static byte[] ShortToLeBytes(short n, boolean littleEndian) {
    byte[] b = new byte[2];
    if (littleEndian) {
      b[0] = (byte) (n & 0xff);
      b[1] = (byte) ((n >> 8) & 0xff);
    } else {
      b[1] = (byte) (n & 0xff);
      b[0] = (byte) ((n >> 8) & 0xff);
    }
    return b;
  }

  /**
   * Writes the four bytes in place, so dst must hold at least offset + 4 bytes; the shift moves
   * the next byte into the low 8 bits each pass.
   */
  public static void int2Bytes4(int value, boolean isLittleEndian, byte[] dst,
      int offset) {
    for (int i = 0; i < 4; i++) {
      dst[offset + (isLittleEndian ? i : 3 - i)] = (byte) (value & 0xff);
      value >>= 8;
    }
  }

  /**
   * Each shifted byte is masked because Java bytes sign-extend, so 0x80 << 8 would otherwise set
   * every high bit; big-endian {01,02,03,04} at offset 0 yields 0x01020304.
   */
  public static int bytesToInt(byte[] bytes, int offset, boolean littleEndian) {
    int nRet;
    if (littleEndian) {
      int pos = offset;
      nRet = bytes[pos++] & 0xFF;
      nRet |= ((bytes[pos++] << 8) & 0xFF00);
      nRet |= ((bytes[pos++] << 16) & 0xFF0000);
      nRet |= ((bytes[pos++] << 24) & 0xFF000000);
    } else {
      int nEnd3 = offset + 3;
      int nEnd2 = nEnd3 - 1;
      int nEnd1 = nEnd2 - 1;
      int nEnd0 = nEnd1 - 1;

      nRet = bytes[nEnd3] & 0xFF;
      nRet |= ((bytes[nEnd2] << 8) & 0xFF00);
      nRet |= ((bytes[nEnd1] << 16) & 0xFF0000);
      nRet |= ((bytes[nEnd0] << 24) & 0xFF000000);
    }
    return nRet;
  }

  /**
   * The OR terms are int-typed, so a top byte of 0x80 or more makes nRet negative after widening;
   * adding 2^32 restores the unsigned value, e.g. {FF,FF,FF,FF} gives -1, then 4294967295.
   */
  public static long bytesToUnsignedInt(byte[] bytes, int offset,
      boolean littleEndian) {
    long nRet;
    if (littleEndian) {
      int pos = offset;
      nRet = bytes[pos++] & 0xFF;
      nRet |= ((bytes[pos++] << 8) & 0xFF00);
      nRet |= ((bytes[pos++] << 16) & 0xFF0000);
      nRet |= ((bytes[pos++] << 24) & 0xFF000000);
    } else {
      int nEnd3 = offset + 3;
      int nEnd2 = nEnd3 - 1;
      int nEnd1 = nEnd2 - 1;
      int nEnd0 = nEnd1 - 1;

      nRet = bytes[nEnd3] & 0xFF;
      nRet |= ((bytes[nEnd2] << 8) & 0xFF00);
      nRet |= ((bytes[nEnd1] << 16) & 0xFF0000);
      nRet |= ((bytes[nEnd0] << 24) & 0xFF000000);
    }
    if (nRet < 0) {
      nRet += 4294967296L;
    }
    return nRet;
  }

  public static short bytesToShort(byte[] bytes, int offset, boolean littleEndian) {
    int nRet;
    if (littleEndian) {
      int pos = offset;
      nRet = bytes[pos++] & 0xFF;
      nRet |= ((bytes[pos++] << 8) & 0xFF00);
    } else {
      int nEnd1 = offset + 1;
      int nEnd0 = nEnd1 - 1;

      nRet = bytes[nEnd1] & 0xFF;
      nRet |= ((bytes[nEnd0] << 8) & 0xFF00);
    }
    // The cast keeps only 16 bits, so values from 0x8000 up come back negative.
    return (short) nRet;
  }

  /**
   * Returns true whenever createNewFile throws nothing, which includes the case where the file
   * already existed.
   */
  public static boolean createFile(File file) {

    boolean success = false;

    try {
      file.createNewFile();
      success = true;
    } catch (Exception e) {
    }
    return success;
  }

  public static boolean isFileExist(File file) {
    boolean exists;

    exists = false;
    
    try {
      exists = file.exists();
    } catch (Exception e) {}
    

    return exists;
  }

  public static boolean isFileExist(String directory, String name) {
    File file = new File(directory, name);
    return isFileExist(file);
  }

  /**
   * Delegates through isDirectoryExist, so this is true for any existing path, file or directory.
   */
  public static boolean isFileExist(String path) {
    return isDirectoryExist(path);
  }

  public static boolean isDirectoryExist(String directory) {
    File dir = new File(directory);
    return isFileExist(dir);
  }

  public static boolean isDirectoryExist(File dir) {
    return isFileExist(dir);
  }

  /**
   * Returns 0 when the directory exists or was created, MAKE_DIRS_ERROR when mkdirs reports
   * failure, and MAKE_DIRS_EXCEPTION when a check throws.
   */
  public static int createDirectorys(String path) {
    File dir;
    int nRet = 0;

    dir = new File(path);

    try {
      if ((!dir.exists()) && (!dir.mkdirs()))
        nRet = MAKE_DIRS_ERROR;
    } catch (Exception e) {
      nRet = MAKE_DIRS_EXCEPTION;
    }
    return nRet;
  }

  /**
   * 获取文件的后缀名 (不包括'.')
   */
  public static String getSuffix(File file) {
    String name = file.getName();
    return getSuffix(name);
  }

  /**
   * Cuts at the last dot only, so "a.tar.gz" gives "a.tar"; a name with no dot is returned whole.
   */
  public static String getName_NoSuffix(String fileName) {
    int dot = fileName.lastIndexOf(".");
    return dot < 0 ? fileName : fileName.substring(0, dot);
  }

  /**
   * With no dot, lastIndexOf gives -1 and the whole name is returned in lower case; a null name
   * throws inside the try and yields null.
   */
  public static String getSuffix(String fileName) {
    String suffix = null;
    try {
      suffix = fileName.substring(fileName.lastIndexOf(".") + 1,
          fileName.length()).toLowerCase();
    } catch (Exception e) {

    }
    return suffix;
  }

  /**
   * 获取文件的MIME类型
   */
  public static String getMIMEType(File file) {
    String name = file.getName();
    return getMIMEType(name);
  }

  public static String getMIMEType(String filename) {
    String type = "";
    String suffix = getSuffix(filename);

    if (suffix != null) {
      // audio
      if (suffix.equals("m4a") || suffix.equals("mp3") || suffix.equals("mid")
          || suffix.equals("xmf") || suffix.equals("ogg")
          || suffix.equals("wav")) {
        type = "audio";
      }
      // video
      else if (suffix.equals("3gp") || suffix.equals("mp4")
          || suffix.equals("avi")) {
        type = "video";
      }
      // image
      else if (suffix.equals("jpg") || suffix.equals("gif")
          || suffix.equals("png") || suffix.equals("jpeg")
          || suffix.equals("bmp")) {
        type = "image";
      }
      // apk
      else if (suffix.equals("apk")) {
        type = "application/vnd.android.package-archive";
      }// text
      else if (suffix.equals("txt")) {
        type = "text";
      }
      // other formats
      else {
        type = "*";
      }

      // subtypes
      if (!suffix.equals("apk")) {
        type += "/*";
      }
    }

    return type;
  }

  /**
   * Sums file sizes recursively; listFiles returns null for non-directories or read errors, and
   * such entries then count as 0.
   */
  public static long getDirectoryLength(File directory) {
    long size = 0;
    File[] children = directory.listFiles();
    if (children == null) {
      return size;
    }
    for (File child : children) {
      if (child.isFile()) {
        size += child.length();
      } else {
        size += getDirectoryLength(child);
      }
    }

    return size;
  }

  public static String byteArrayToString(byte[] src) {
    StringBuilder sb = new StringBuilder();
    for (byte b : src) {
      // The %02x conversion on a Byte prints it unsigned, so {-1, 10} becomes "ff0a".
      sb.append(String.format("%1$02x", b));
    }
    return sb.toString();
  }

  /**
   * Reads four bytes in the buffer's own order, then re-reads them after writing them
   * little-endian, which reverses them; with the default big-endian buffer, bytes 01 02 03 04
   * decode as 0x04030201. Position advances by 4.
   */
  public static float getLeFloatFromBuffer(ByteBuffer frameData) {
    byte[] arr = IntToBytes(frameData.getInt(), true);
    return ByteBuffer.wrap(arr).getFloat();
  }

  public static int getLeIntFromBuffer(ByteBuffer frameData) {
    byte[] arr = IntToBytes(frameData.getInt(), true);
    return ByteBuffer.wrap(arr).getInt();
  }

  public static short getLeShortFromBuffer(ByteBuffer frameData) {
    byte[] arr = ShortToLeBytes(frameData.getShort(), true);
    return ByteBuffer.wrap(arr).getShort();
  }

  /**
   * Uses an absolute read, so the buffer's position is left unchanged, unlike the one-argument
   * form.
   */
  public static short getLeShortFromBuffer(ByteBuffer buffer, int offset) {
    byte[] arr = ShortToLeBytes(buffer.getShort(offset), true);
    return ByteBuffer.wrap(arr).getShort();
  }

  public static synchronized void save2File(byte[] data, String path, boolean append) {
    save2File(data, 0, data.length, path, append);
  }

  public static synchronized void save2fileNoLength(byte[] data, String path, boolean append) {
    save2fileNoLength(data, 0, data.length, path, append);
  }

  public static void save2fileNoLength(byte[] data, int offset, int length,
      String path, boolean append) {
    save2File(data, offset, length, path, false, append);
  }

  public synchronized static void save2File(byte[] data, int offset, int length,
      String path, boolean append) {
    save2File(data, offset, length, path, true, append);
  }

  /**
   * With saveLength the body is preceded by a 4-byte big-endian length, the format readFromFile
   * expects; failures are printed, not thrown.
   */
  public synchronized static void save2File(byte[] data, int offset, int length,
      String path, boolean saveLength, boolean append) {
    File file = new File(path);
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    try (FileOutputStream fos = new FileOutputStream(file, append)) {
      if (saveLength) {
        fos.write(IntToBytes(length, false));
      }
      fos.write(data, offset, length);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * offset is a byte position in the file where a length-prefixed record starts. A short header, a
   * negative length or a body read returning fewer bytes than declared all yield null.
   */
  public synchronized static byte[] readFromFile(String path, int offset) {
    try (FileInputStream fis = new FileInputStream(path)) {
      if (offset > 0) {
        fis.skip(offset);
      }
      byte[] head = new byte[4];
      int len = fis.read(head);
      if (len < head.length) {
        return null;
      }
      int bodyLen = bytesToInt(head, 0, false);
      if (bodyLen < 0) {
        return null;
      }
      byte[] body = new byte[bodyLen];
      bodyLen = fis.read(body);
      if (bodyLen < body.length) {
        return null;
      }
      return body;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Each entry is a newline, a "yy-MM-dd HH:mm:ss" timestamp and another newline, then the
   * content, encoded with the platform default charset.
   */
  public synchronized static void save2File(String content, String path, boolean append) {
    File file = new File(path);
    if (!file.exists()) {
      try {
        file.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    try (FileOutputStream fos = new FileOutputStream(file, append)) {
      SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
      String date = String.format("\n%s\n", sdf.format(new Date()));
      fos.write(date.getBytes());
      fos.write(content.getBytes());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Strips trailing NUL characters but never index 0, so "ab\0\0" becomes "ab" while "\0" stays as
   * it is.
   */
  public static String c2j(String c_str) {
    StringBuilder sb = new StringBuilder(c_str);
    int len = sb.length() - 1;
    while (len > 0 && sb.charAt(len) == 0) {
      sb.deleteCharAt(len);
      len--;
    }
    return sb.toString();
  }

  public static String c2j(byte[] charsequence, int offset, int length, String charset)
      throws UnsupportedEncodingException {
    int len = length;
    // Zero bytes are dropped from the end before decoding; a null charset decodes with the
    // platform default.
    while ((len > 0) && charsequence[offset + len - 1] == 0) {
      len--;
    }
    return charset == null ? new String(charsequence, offset, len) : new String(
        charsequence, offset, len, charset);
  }

  public static String c2j(byte[] charsequence, int offset, int length) {
    String s = null;
    try {
      s = c2j(charsequence, offset, length, null);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return s;
  }

  public static String c2j(byte[] charsequence) {
    return c2j(charsequence, 0, charsequence.length);
  }
}
