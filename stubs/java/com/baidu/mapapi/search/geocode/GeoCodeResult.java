// Stand-in for Baidu search SDK's GeoCodeResult (address to position; the app never asks for one).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
