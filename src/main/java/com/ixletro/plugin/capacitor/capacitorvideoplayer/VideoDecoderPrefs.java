package com.ixletro.plugin.capacitor.capacitorvideoplayer;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the MediaCodecSelector used for decoding, optionally preferring
 * software-only decoders over hardware ones.
 */
public final class VideoDecoderPrefs {

  private VideoDecoderPrefs() {}

  /**
   * @param softwareFirst when true, every software-only decoder is tried before
   *     any hardware decoder; otherwise the default selector is returned.
   */
  public static MediaCodecSelector selector(boolean softwareFirst) {
    // Without the software preference, ExoPlayer's default decoder order is kept.
    if (!softwareFirst) {
      return MediaCodecSelector.DEFAULT;
    }
    return (mimeType, secure, tunneling) -> {
      List<MediaCodecInfo> decoders =
          MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling);
      // Two passes keep each group's own order. For example, [hw A, sw B, hw C, sw D] becomes [B,
      // D, A, C]. An empty decoder list gives an empty result.
      List<MediaCodecInfo> reordered = new ArrayList<>();
      for (MediaCodecInfo info : decoders) {
        if (info.softwareOnly) reordered.add(info);
      }
      for (MediaCodecInfo info : decoders) {
        if (!info.softwareOnly) reordered.add(info);
      }
      return reordered;
    };
  }
}
