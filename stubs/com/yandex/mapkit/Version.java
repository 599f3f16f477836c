// Stand-in for Yandex MapKit's tile data Version.
package com.yandex.mapkit;

public class Version {
    private final String str;

    public Version(String str) { this.str = str; }

    public String getStr() { return str; }
}
