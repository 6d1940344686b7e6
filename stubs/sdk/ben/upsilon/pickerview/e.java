// Stand-in for pickerview's wheel item-click listener under its obfuscated name (in no release).
package ben.upsilon.pickerview;

public interface e {
    void onItemClicked(WheelView view, int itemIndex);
}
