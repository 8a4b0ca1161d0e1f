// Stand-in for GalleryFinal's FunctionConfig (not served): what a picking may do. Editing, cropping and preview are kept but not offered.
package cn.finalteam.galleryfinal;

public class FunctionConfig {
    final int maxSize;
    final boolean camera;

    private FunctionConfig(Builder b) {
        maxSize = b.maxSize;
        camera = b.camera;
    }

    public static class Builder {
        private int maxSize = 9;
        private boolean camera;

        public Builder setMutiSelectMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setEnableEdit(boolean enable) {
            return this;
        }

        public Builder setEnableCrop(boolean enable) {
            return this;
        }

        public Builder setCropReplaceSource(boolean replace) {
            return this;
        }

        public Builder setEnableCamera(boolean enable) {
            camera = enable;
            return this;
        }

        public Builder setEnablePreview(boolean enable) {
            return this;
        }

        public FunctionConfig build() {
            return new FunctionConfig(this);
        }
    }
}
