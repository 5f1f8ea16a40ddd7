// Stand-in for Luban (an image compression library whose changed build no registry serves).
package top.zibin.luban;

public interface CompressionPredicate {
    /** False keeps the source as it is. */
    boolean apply(String path);
}
