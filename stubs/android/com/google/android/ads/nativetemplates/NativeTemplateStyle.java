// Stand-in for Google's native ad templates, which are not a published package: only what the
// app calls. The style holds nothing; the stand-in TemplateView draws the default look.
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
