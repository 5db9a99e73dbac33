/*
 * Binds GSM to native code: close, decode, encode and open are native methods, and init calls
 * open() only when isLoaded() returns true. The constructor sets static RTP payload type 3 and
 * calls update(), while setup() is overridden as an empty final method.
 */
package com.obviza.app.media.codecs;

class GSM extends CodecBase
  implements Codec
{
  GSM()
  {
 
	
	  codecName = "GSM";
	  codecUserName = "GSM";
  codecDescription = "13kbit";
  codecNumber = 3;
  codecDefaultSetting = "always";
  update();
  

  }

  @Override
  final void setup()
  {
  
  }

  public native void close();

  public native int decode(byte[] EncData, short[] RTPData, int sz);

  public native int encode(short[] Samples, int sz, byte[] DecData, int sf);

  public void init()
  {
    if (isLoaded())
      open();
  }

  public native int open();
}
