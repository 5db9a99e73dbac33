/*
 * Describes a G.729 codec entry: the constructor sets the CodecBase fields, with static RTP
 * payload type 18 and default setting "never", and then calls update() rather than setup().
 */
package com.obviza.app.media.codecs;

public class G729 extends CodecBase
  implements Codec
{
  G729()
  {
    codecName = "G729";
    codecUserName = "G729";
    codecDescription = "8kbit";
    codecNumber = 18;
    codecDefaultSetting = "never";
    update();
  }

  public void init()
  {
 
  }

  public void close()
  {

  }

  public int decode(byte[] ENCData, short[] PCM, int sz)
  {
    return 0;
  }

  public int encode(short[] Samples, int o, byte[] DecData, int ptime)
  {
    return 0;
  }
}
