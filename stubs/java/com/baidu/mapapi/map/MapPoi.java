// Stand-in for Baidu map SDK's MapPoi: a labelled place on the base map; the stand-in map has no base
// map, so none is ever tapped.
package com.baidu.mapapi.map;

public class MapPoi {
}
