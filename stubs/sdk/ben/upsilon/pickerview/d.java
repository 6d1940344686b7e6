// Stand-in for pickerview's wheel-changed listener under its obfuscated name (in no release).
package ben.upsilon.pickerview;

public interface d {
    void onChanged(WheelView view, int oldValue, int newValue);
}
