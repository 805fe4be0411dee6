package com.alterio.common.annotations;

/** Marks a pay method that shows no pay screen of its own (the service shows it). */
public @interface HasNoPayFaceUI {
}
