/*
 * Static helpers for blank checks, hex and byte conversion, byte inversion and XOR, padding,
 * number formatting and camel-case conversion. GwUtil uses byteArray2hex to hex-encode ciphertext
 * and digests. The hex encoders differ in case: byte2HexString and byteArray2hex give lowercase,
 * while byteToStr gives uppercase. The two decoders behave differently on odd input: hex2byteArray
 * returns null, and toByteArray drops the trailing digit.
 */
package com.seltarix.icm.csdlxy.sm;

import com.seltarix.enc.util.HexBinary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Time;
import java.text.DecimalFormat;
import java.util.UUID;

public class StringUtil {
    /**
     * 最大的缓冲区大小
     */
    private static final int maxBuffer = 1024;
    

    /**
     * 判断字符串是否为空
     */
    public static boolean isEmpty(String str){
    	// The literal text "null", even with surrounding spaces, also counts as empty.
    	if(str == null || "".equals(str.trim()) || "null".equals(str.trim())) return true;
    	return false;
    }
    
    /**
     * 判断字符串是否为空
     */
    public static boolean isEmpty(Object obj){
    	// obj2String maps null to "", so a null object is reported as empty.
    	String str = obj2String(obj);
    	if(str == null || "".equals(str.trim()) || "null".equals(str.trim())) return true;
    	return false;
    }
    
    
    
    /**
     * 生成uuid
     * @return
     */
    public static String getUuid(){
    	return UUID.randomUUID().toString().replaceAll("-", "");
    }

    
    /**
     * 格式化金钱字符串 
     * @param num 如:40000
     * @return 如:40,000.00
     */
    public static String formatAmount(String num){
    	DecimalFormat df= new DecimalFormat("##,##0.00");
		// Throws NumberFormatException when num is not numeric.
		return df.format(Double.valueOf(num));
		
    }

    /**
     * 如果str为null 则返回空串
     * @param str 字符串
     * @return 非空的处理后的str
     */
    public static String nullStr(String str){
    	if (str == null)
    		return "";
    	return str;
    }

    
    /**
     * 把字节数组转化为HexString
     */
    public static String byte2HexString(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF stops negative bytes from giving eight-digit hex. For example,
            // byte -1 gives "ff", and 0x0A gives "a", which is padded to "0a".
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result += hex;
        }
        return result;
    }

    /**
     * 判断字符串为null或者空字符串
     * @param str
     * @return
     */
    public static boolean isNull(String str)
    {
        return (null == str) || ("".equals(str.trim()))
                || ("null".equals(str.trim()));
    }
    
    /**
     * 求十六进制字符串的反码
     * @param str
     * @return 字符串反码
     */
    public static String getInvHexStr(String str)
    {
        byte[] oldBytes = HexBinary.decode(str);
        byte[] newBytes = new byte[oldBytes.length];
        for (int i=0;i<oldBytes.length;i++)
        {
            // Bitwise NOT of each byte. For example, hex 0F becomes F0.
            int intbyte = ~oldBytes[i];
            newBytes[i] = (byte)intbyte;
        }
        return HexBinary.encode(newBytes);
    }

    /**
     * 计算一个十六进制字符串下的依次亦或的值
     * @param str
     * @return 字符串XOR值
     */
    public static String devolutionXOR(String str)
    {
        byte[] oldBytes = HexBinary.decode(str);
        byte[] newBytes = new byte[1];

        byte tmpByte = 0;
        for (int i=0;i<oldBytes.length;i++)
        {
            if (i==0)
            {
                // The first step folds bytes 0 and 1 together, so later steps start from byte i+1.
                tmpByte = (byte)(oldBytes.length == 1 ? oldBytes[i] : oldBytes[i] ^ oldBytes[i+1]);
            }
            else
            {
                // 已处理到最后一个字节
                if ((i+1) == oldBytes.length)
                {
                    break;
                }
                if ((i+2) == oldBytes.length)
                {
                    tmpByte = (byte)(oldBytes[i+1] ^ tmpByte);
                    break;
                }
                tmpByte = (byte)(oldBytes[i+1] ^ tmpByte);
            }
        }

        newBytes[0] = tmpByte;
        return HexBinary.encode(newBytes);
    }

    public static int bytesToInt(byte[] src, int offset) {
        // Reads four bytes big-endian from offset, which needs at least offset+3 in range.
        // Math.abs keeps the result non-negative, except for bytes 80 00 00 00, where
        // Integer.MIN_VALUE stays negative.
        int value = ((src[offset] & 0xFF) << 24)
                | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8)
                | (src[offset + 3] & 0xFF);
        return Math.abs(value); 
    }
   
    /**
     * A bufferLen of -1 selects the 1024-byte default. Returns null if reading or decoding fails.
     * Only the internal buffer is closed; the input stream stays open for the caller.
     */
    public static String stream2Str(InputStream is,String charName,int bufferLen){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	int len = -1;
    	String retVal = null;
    	try {
			byte[] buffer = new byte[bufferLen==-1?maxBuffer:bufferLen];
			while((len = is.read(buffer)) != -1){
				baos.write(buffer,0,len);
			}
			retVal = new String(baos.toByteArray(),charName);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(baos != null)try {baos.close();} catch (IOException e) {}
		}
    	return retVal;
    }
    
    /**
     * 给oriStr前后加上待追加字符串.直至字符串达到length长度，返回的字符串格式或:
     * length长度的字符串+oriStr 或oriStr+length长度的字符串
     * @param oriStr
     * @param appendStr
     * @param length
     * @param isHead true头部追加
     * @return
     */
    public static String append(String oriStr,String appendStr,int length,boolean isHead){
    	StringBuilder builder = new StringBuilder();
    	if(oriStr != null){
    		builder.append(oriStr);
    		// Pads one appendStr at a time until the length is reached, so a longer appendStr can
    		// overshoot. An empty appendStr with a short oriStr never finishes. For example,
    		// append("7","0",3,true) gives "007".
    		while (builder.length() < length) {
    			if(isHead){
    				oriStr = appendStr + oriStr;
    				builder.insert(0, appendStr);
    			}else{
    				builder.append(appendStr);
    			}
			}
    		return builder.toString();
    		
    	}
    	return null;
    }
    
    /**
     * 对象转字符串
     * @param obj
     * @return
     */
    public static String obj2String(Object obj){
    	if(obj == null)return "";
    	if(obj instanceof Time)return String.valueOf(obj);
    	if(obj instanceof BigDecimal)return ""+obj;
    	return String.valueOf(obj);
    }
    
    /**
     * 驼峰转下划线
     * @param camelStr
     * @return
     */
    public static String camel2Line(String camelStr) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < camelStr.length(); i++) {
            String t = String.valueOf(camelStr.charAt(i));
            // Any character that changes when lowercased gets an underscore before it. For
            // example, "userName" gives "user_name", and "Name" gives "_name".
            if(!t.equals(t.toLowerCase())){
                builder.append("_").append(t.toLowerCase());
            }else{
                builder.append(t);
            }
        }
        return builder.toString();
    }
    
    public static String byteArray2hex(byte[] uids){
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < uids.length; j++) {
			sb.append(StringUtil.byte2hex(uids[j]));
		}
		return sb.toString();
    }
    
    public static String byte2hex(byte b) {
		char[] c = new char[2];
		StringBuilder builder = new StringBuilder();
		// Shifting the high nibble down and masking with 0x0F keeps the index within 0..15 even
		// for negative bytes.
		c[0] = "0123456789abcdef".charAt((b >> 4) & 0x0F);
		c[1] = "0123456789abcdef".charAt(b & 0x0F);
		builder.append(c);
		return builder.toString();
	}
    
	public static byte[] hex2byteArray(String strIn) {
		byte[] arrOut = null;
		// 奇数
		strIn = strIn.toUpperCase();
		if (strIn.length() % 2 != 0) {
		} else {
			arrOut = new byte[strIn.length() / 2];
			for (int i = 0; i < arrOut.length; i++) {
				arrOut[i] = hex2byte(strIn.substring(i * 2, i * 2 + 2));

			}
		}
		return arrOut;

	}
	
	public static byte hex2byte(String b) {
		byte nRet = 0;
		// Any character at or above 'A' counts as a letter digit. For example, "3F" gives 3<<4 |
		// 15 = 0x3F.
		byte b1 = (byte) (b.charAt(0) >= 'A' ? b.charAt(0) - 'A' + 10 : b
				.charAt(0) - '0');
		byte b2 = (byte) (b.charAt(1) >= 'A' ? b.charAt(1) - 'A' + 10 : b
				.charAt(1) - '0');
		nRet = (byte) ((b1 & 0x0f) << 4 | b2 & 0x0f);
		return nRet;
	}
	
	/**
	 * 按位异或运算
	 * 
	 * @param Data1
	 * @param Data2
	 * @param Len
	 * @return
	 */
	public static byte[] BitXor(byte[] Data1, byte[] Data2, int Len) {
		byte Dest[] = new byte[Len];

		// Both arrays must hold at least Len bytes.
		for (int i = 0; i < Len; i++) {
			Dest[i] = (byte) (Data1[i] ^ Data2[i]);

		}

		return Dest;
	}
	
	/**
	 * 数据取反操作
	 */
	public static String invertData(String data){
		byte[] bydata = toByteArray(data);
		byte notdata[] = new byte[bydata.length];
		for (int i = 0; i < bydata.length; i++) {
			int intbyte = ~bydata[i];
			notdata[i] = (byte)intbyte;
		}
		return byteToStr(notdata);
	}
	
	public static byte[] toByteArray(String hexString) {
        hexString = hexString.toLowerCase();
        // Integer division means an odd-length string loses its last digit. For example, "ABC"
        // decodes to the single byte AB.
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {//因为是16进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
        	byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
        	byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }

	//字节数组转字符串
	public static String byteToStr(byte[] byteArray) { 
          String strDigest = ""; 
          for (int i = 0; i < byteArray.length; i++) { 
        	  strDigest += byteToHexStr(byteArray[i]); 
          } 
          return strDigest; 
	}
	
	//字节转换为十六进制字符串
    public static String byteToHexStr(byte mByte) { 
              char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', 
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' }; 
              char[] tempArr = new char[2]; 
              // The unsigned shift plus mask picks the high nibble. For example, byte -1 gives
              // "FF".
              tempArr[0] = Digit[(mByte >>> 4) & 0X0F]; 
              tempArr[1] = Digit[mByte & 0X0F]; 
              return new String(tempArr); 
   }
	
 
	public static String numFormat(int num) {  
		// Pads to three digits. For example, 7 gives "007"; wider numbers are not cut, so 1234
		// stays "1234".
		DecimalFormat df = new DecimalFormat("000");  
		return df.format(num);  
	}  

}
