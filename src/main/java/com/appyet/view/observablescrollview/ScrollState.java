package com.appyet.view.observablescrollview;

/** Which way the content was scrolled by the last gesture. */
public enum ScrollState { STOP, UP, DOWN }
