/*
 * Plain data holder for call events, naming both parties by id and name and flagging which media
 * the call carries; the example's listener reads _from_user to answer.
 */
package com.obtania.sidsdk;

/**
 * What comes with the call events: who calls whom, and with which media.
 */
public class SidCallMessage
{
  @AccessedByNative
  public String _from_user;
  @AccessedByNative
  public String _from_username;
  @AccessedByNative
  public String _to_user;
  @AccessedByNative
  public String _to_username;
  @AccessedByNative
  public boolean _hasaudio;
  @AccessedByNative
  public boolean _hasvideo;
  @AccessedByNative
  public boolean _hasdata;
  @AccessedByNative
  public boolean _hasapp;

  /**
   * Copies each argument into the field of the same name without checks, so null ids pass through
   * unchanged.
   */
  @CalledByNative
  public SidCallMessage(String from_user, String from_username, String to_user, String to_username,
                        boolean hasaudio, boolean hasvideo, boolean hasdata, boolean hasapp)
  {
    _from_user = from_user;
    _from_username = from_username;
    _to_user = to_user;
    _to_username = to_username;
    _hasaudio = hasaudio;
    _hasvideo = hasvideo;
    _hasdata = hasdata;
    _hasapp = hasapp;
  }
}
