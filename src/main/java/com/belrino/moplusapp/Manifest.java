package com.belrino.moplusapp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {}
