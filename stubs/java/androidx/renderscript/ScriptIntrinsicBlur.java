// Stands in for androidx.renderscript.ScriptIntrinsicBlur (RenderScript support library): blurs the
// input allocation's pixels into the output by the set radius, here with a box blur run
// horizontally and then vertically over each ARGB channel, edges clamped.
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private float mRadius = 5f;
    private Allocation mInput;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        // Ignores e; the real create throws for elements other than U8_4 and U8.
        return new ScriptIntrinsicBlur();
    }

    /**
     * The radius in pixels, in (0, 25].
     */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25): " + radius);
        }
        mRadius = radius;
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /**
     * Releases the script; the stand-in holds nothing native.
     */
    public void destroy() {
    }

    public void forEach(Allocation output) {
        int w = mInput.width;
        int h = mInput.height;
        // Unlike the real Gaussian blur, fractional radii round, at least 1: 2.6 gives r 3, a
        // 7-pixel box.
        int r = Math.max(1, Math.round(mRadius));
        int[] tmp = new int[w * h];
        // Rows into tmp, then columns of tmp into the output.
        boxBlur(mInput.pixels, tmp, w, h, 1, w, r);
        boxBlur(tmp, output.pixels, h, w, w, 1, r);
    }

    /**
     * Blurs `lines` lines of `length` pixels each; a line's pixels are `step` apart and consecutive
     * lines start `lineStep` apart.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int r) {
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[start + clamp(i - r, length) * step];
                int entering = in[start + clamp(i + r + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
