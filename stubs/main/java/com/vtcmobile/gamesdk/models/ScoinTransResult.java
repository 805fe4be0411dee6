package com.vtcmobile.gamesdk.models;

/** Stand-in for the pay service's result of a paid order (the stand-in never pays). */
public class ScoinTransResult {
}
