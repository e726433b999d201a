// Stands in for androidx.renderscript.Element (RenderScript support library): only U8_4, the
// four-byte RGBA pixel that the splash fragments' blur works on.
package androidx.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        // Ignores rs, unlike the real per-context element.
        return new Element();
    }
}
