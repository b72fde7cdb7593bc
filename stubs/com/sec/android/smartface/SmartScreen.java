// Stand-in for the phone's native face engine. It looks at the frame's luma plane (the first
// width*height bytes): a pixel of luma 128 or more counts as face, a face is seen when at least
// one pixel in a hundred counts, and its box is the bounding box of those pixels.
package com.sec.android.smartface;

public class SmartScreen {
    private static final int FACE_LUMA = 128;
    private static final int DARK_LUMA = 32;

    /** {left, top, right, bottom} of the face, or null when no face is seen. */
    private static int[] findFace(byte[] data, int width, int height) {
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((data[y * width + x] & 0xff) >= FACE_LUMA) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return count * 100 >= width * height && count > 0 ? new int[] {left, top, right, bottom} : null;
    }

    /** -100 when the lens is covered as the session starts, 0 when a face is seen, else -1. */
    public static int processSmartStay(byte[] data, int width, int height, int ui_orientation,
            String hash_path, float threshold, int mode, int frame_count, int cam_land) {
        if (frame_count == 0) {
            boolean dark = true;
            for (int i = 0; i < width * height && dark; i++) {
                dark = (data[i] & 0xff) <= DARK_LUMA;
            }
            if (dark) return -100;
        }
        return findFace(data, width, height) != null ? 0 : -1;
    }

    /** The face's axis (0 taller than wide, 1 wider), or -1 without a face or when it matches the UI. */
    public static int processSmartRotation(byte[] data, int width, int height, int ui_orientation,
            int mode) {
        int[] face = findFace(data, width, height);
        if (face == null) return -1;
        int axis = face[2] - face[0] > face[3] - face[1] ? 1 : 0;
        return axis == ui_orientation % 2 ? -1 : axis;
    }

    /** {x, y} of the face's centre less the frame's centre, or null when no face is seen. */
    public static int[] processSmartScroll(byte[] data, int width, int height, int ui_orientation,
            int mode, int service_type, int page_status) {
        int[] face = findFace(data, width, height);
        if (face == null) return null;
        return new int[] {(face[0] + face[2]) / 2 - width / 2, (face[1] + face[3]) / 2 - height / 2};
    }
}
