package com.bf.prettysdk;

/**
 * Marks a plugin whose results are pushed to the game through PushWrapper.
 */
public interface InterfacePush {
}
