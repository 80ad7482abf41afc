/*
 * Captures the banner Version.main prints to System.out and checks its revision and release lines.
 */
package com.evdemex.ADS;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class VersionTest
{
  @Test
  public void bannerShowsRevisionAndDate() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // Output is decoded as UTF-8, and System.out is restored in finally so a failure does not
    // leave it redirected.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      Version.main(new String[0]);
    }
    finally
    {
      System.setOut(old);
    }
    String banner = out.toString("UTF-8");
    assertTrue(banner, banner.contains("Version: 1.0.0_379 DBG"));
    assertTrue(banner, banner.contains("Released: 2006-07-13 12:19:01 -0700 (Thu, 13 Jul 2006)"));
  }
}
