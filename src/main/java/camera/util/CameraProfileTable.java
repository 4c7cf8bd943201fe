/*
 * Holds fixed lookup tables filled once in the static initializer, plus static queries over them.
 * getMaxBitrate reads the integer stored for a MIME type and DynamicRange pair from a nested map.
 * The compatibility getters key on a DynamicRange's bit depth or encoding and return a set of
 * accepted values. The public maps are mutable HashMaps, so any code that writes to them changes
 * what every caller sees.
 */
package camera.util;

import androidx.camera.core.DynamicRange;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CameraProfileTable {

    /**
     * Keyed by bit depth; key 0 accepts both 8 and 10, while 8 and 10 each accept only themselves.
     */
    public static final Map<Integer, Set<Integer>> bitDepthCompat = new HashMap<>();

    public static final Map<Integer, Set<Integer>> encodingCompat = new HashMap<>();

    /**
     * Maps one encoding key to another. Following the chain from 0 gives 1, then 3, then 5, where
     * no entry exists.
     */
    public static final Map<Integer, Integer> encodingFallback = new HashMap<>();

    /**
     * The outer key is a MIME type string and the inner map gives an integer per DynamicRange; the
     * vp9 map differs from hevc and av01 for HLG_10_BIT and HDR10_PLUS_10_BIT.
     */
    private static final Map<String, Map<DynamicRange, Integer>> mimeDynamicRangeMap = new HashMap<>();

    static {
        bitDepthCompat.put(8, new HashSet<>(Collections.singletonList(8)));
        bitDepthCompat.put(10, new HashSet<>(Collections.singletonList(10)));
        bitDepthCompat.put(0, new HashSet<>(Arrays.asList(8, 10)));

        encodingCompat.put(0, new HashSet<>(
                Arrays.asList(0, 1, 2, 3, 4)));
        encodingCompat.put(1, new HashSet<>(
                Collections.singletonList(0)));
        encodingCompat.put(2, new HashSet<>(
                Arrays.asList(1, 2, 3, 4)));
        encodingCompat.put(3,
                new HashSet<>(Collections.singletonList(1)));
        encodingCompat.put(4,
                new HashSet<>(Collections.singletonList(2)));
        encodingCompat.put(5,
                new HashSet<>(Collections.singletonList(3)));
        encodingCompat.put(6,
                new HashSet<>(Collections.singletonList(4)));

        encodingFallback.put(0, 1);
        encodingFallback.put(1, 3);
        encodingFallback.put(2, 4);
        encodingFallback.put(3, 5);
        encodingFallback.put(4, 6);

        Map<DynamicRange, Integer> hevcMap = new HashMap<>();
        hevcMap.put(DynamicRange.SDR, 1);
        hevcMap.put(DynamicRange.HLG_10_BIT, 2);
        hevcMap.put(DynamicRange.HDR10_10_BIT, 4096);
        hevcMap.put(DynamicRange.HDR10_PLUS_10_BIT, 8192);

        Map<DynamicRange, Integer> av01Map = new HashMap<>();
        av01Map.put(DynamicRange.SDR, 1);
        av01Map.put(DynamicRange.HLG_10_BIT, 2);
        av01Map.put(DynamicRange.HDR10_10_BIT, 4096);
        av01Map.put(DynamicRange.HDR10_PLUS_10_BIT, 8192);

        Map<DynamicRange, Integer> vp9Map = new HashMap<>();
        vp9Map.put(DynamicRange.SDR, 1);
        vp9Map.put(DynamicRange.HLG_10_BIT, 4);
        vp9Map.put(DynamicRange.HDR10_10_BIT, 4096);
        vp9Map.put(DynamicRange.HDR10_PLUS_10_BIT, 16384);

        Map<DynamicRange, Integer> dolbyVisionMap = new HashMap<>();
        dolbyVisionMap.put(DynamicRange.DOLBY_VISION_10_BIT, 256);
        dolbyVisionMap.put(DynamicRange.DOLBY_VISION_8_BIT, 512);

        mimeDynamicRangeMap.put("video/hevc", hevcMap);
        mimeDynamicRangeMap.put("video/av01", av01Map);
        mimeDynamicRangeMap.put("video/x-vnd.on2.vp9", vp9Map);
        mimeDynamicRangeMap.put("video/dolby-vision", dolbyVisionMap);
    }

    public static int getMaxBitrate(String mimeType, DynamicRange dynamicRange) {
        Map<DynamicRange, Integer> map = mimeDynamicRangeMap.get(mimeType);
        // Returns -1 both for an unknown MIME type and for a DynamicRange that the MIME type does
        // not list, for example video/dolby-vision with SDR.
        Integer value = -1;
        if (map != null) {
            value = map.get(dynamicRange);
            if (value == null) {
                value = -1;
            }
        }
        return value.intValue();
    }

    public static Set<Integer> getCompatibleBitDepths(DynamicRange dynamicRange) {
        // A missing bit depth gives an immutable empty set rather than null; a found set is the
        // table's own HashSet, not a copy.
        Set<Integer> set = bitDepthCompat.get(Integer.valueOf(dynamicRange.getBitDepth()));
        return set != null ? set : Collections.emptySet();
    }

    public static Set<Integer> getCompatibleEncodings(DynamicRange dynamicRange) {
        Set<Integer> set = encodingCompat.get(Integer.valueOf(dynamicRange.getEncoding()));
        return set != null ? set : Collections.emptySet();
    }
}
