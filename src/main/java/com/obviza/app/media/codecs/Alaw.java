/*
 * Adapts G.711 A-law to the Codec interface: the constructor fills the CodecBase description
 * fields and calls setup(), and init, decode and encode delegate to the static G711 helpers.
 */
package com.obviza.app.media.codecs;

public class Alaw extends CodecBase implements Codec
{


  public Alaw()
  {
      codecName = "PCMA";
      codecUserName = "PCMA";
      codecDescription = "64kbit";
      // 8 is the static RTP payload type assigned to PCMA.
      codecNumber = 8;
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

  public int decode(byte[] Encoded_Data, short[] RTP_Data, int RTP_data_Size)
  {
    // G.711 turns each encoded byte into one sample, so the input size also serves as the decoded
    // sample count returned.
    G711.alaw2linear(Encoded_Data, RTP_Data, RTP_data_Size);
    return RTP_data_Size;
  }

  public int encode(short[] RawData, int PCM_Offset, byte[] rtpBuffer, int ms)
  {
    G711.linear2alaw(RawData, PCM_Offset, rtpBuffer, ms);
    return ms;
  }

 
}
