// Stand-in for youth banner's click listener under its obfuscated name (in no release): a(position) on a page click.
package com.youth.banner.a;

public interface a_2 {
    void a(int position);
}
