/*
 * Adapts G.711 mu-law (PCMU) to the Codec interface: the constructor fills the CodecBase fields
 * and calls setup(), and init, decode and encode delegate to the same static G711 helpers the
 * A-law codec uses.
 */
package com.obviza.app.media.codecs;

class Ulaw extends CodecBase
  implements Codec
{
  Ulaw()
  {
    codecName = "PCMU";
    codecUserName = "PCMU";
    codecDescription = "64kbit";

    // 0 is the static RTP payload type assigned to PCMU.
    codecNumber = 0;
    codecDefaultSetting = "wlanor3g";
    setup();
  }

  public void init()
  {
    G711.init();
  }

  public void close()
  {
  
  }

  public int decode(byte[] Encoded_Data, short[] RTP_Data, int Data_Size)
  {
    // As with any G.711 variant, one byte decodes to one sample, so Data_Size doubles as the
    // decoded sample count.
    G711.ulaw2linear(Encoded_Data, RTP_Data, Data_Size);
    return Data_Size;
  }

  public int encode(short[] RawData, int PCM_Offset, byte[] rtpBuffer, int ms)
  {
    G711.linear2ulaw(RawData, PCM_Offset, rtpBuffer, ms);
    return ms;
  }

  
}
