/*
 * Checks that VideoDecoderPrefs.selector(true) lists software decoders before hardware ones while
 * keeping the device order within each group, and that selector(false) is ExoPlayer's default
 * selector.
 */
package com.cydafen.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.ixletro.plugin.capacitor.capacitorvideoplayer.VideoDecoderPrefs;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderPrefsTest {
  @Test
  public void softwareFirstKeepsEachGroupsOrder() throws Exception {
    // Registered as hardware A, software B, hardware C and software D, so an order-keeping split
    // gives B, D, A, C.
    Host.addDecoder("A", false, false);
    Host.addDecoder("B", true, false);
    Host.addDecoder("C", false, false);
    Host.addDecoder("D", true, false);
    List<String> names = VideoDecoderPrefs.selector(true)
      .getDecoderInfos(MimeTypes.VIDEO_H264, false, false).stream()
      .map(info -> info.name).collect(Collectors.toList());
    assertEquals(List.of("B", "D", "A", "C"), names);
    assertSame(MediaCodecSelector.DEFAULT, VideoDecoderPrefs.selector(false));
  }
}
