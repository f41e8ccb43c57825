package com.pellevel.net.common;

import java.io.Serializable;

/**
 * Marker of a record laid out by a field template (static information, dynamic or history data).
 */
public interface IBlock extends Serializable {
}
