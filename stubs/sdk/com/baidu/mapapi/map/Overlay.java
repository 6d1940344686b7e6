// Stand-in for Baidu map SDK 2.x's com.baidu.mapapi.map.Overlay: something drawn over the map.
package com.baidu.mapapi.map;

public class Overlay {
}
