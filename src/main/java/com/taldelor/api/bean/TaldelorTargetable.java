package com.taldelor.api.bean;

/**
 * What a message can be sent to, or come from: a room or a user.
 */
public interface TaldelorTargetable {
}
