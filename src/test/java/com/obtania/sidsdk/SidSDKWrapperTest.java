package com.obtania.sidsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SidSDKWrapperTest extends SidSDKTestBase
{
  @Test
  public void registration()
  {
    App a = new App(context, null, null);
    a.sdk.register("1001");
    assertEquals("[0/0/0 ]", a.take().toString());
  }
}
