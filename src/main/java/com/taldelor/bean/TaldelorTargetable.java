package com.taldelor.bean;

/** A room or a user that a message or a talk goes to. */
public interface TaldelorTargetable {
}
