package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK v2 Overlay: the base of the layers a MapView keeps in getOverlays(). */
public abstract class Overlay {
}
