package jp.selleza.AsagaoLib;

public final class R {
    public static final class string {
        public static final int ProgressDownload_0001=0x7f040000;
        public static final int ProgressDownload_0002=0x7f040001;
        public static final int ThreadEpubCache_0001=0x7f040002;
    }
}
