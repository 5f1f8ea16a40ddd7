// Stand-in for Luban (an image compression library whose changed build no registry serves).
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(int index, File file);

    void onError(int index, Throwable e);
}
