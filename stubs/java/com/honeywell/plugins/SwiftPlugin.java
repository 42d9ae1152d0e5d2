package com.honeywell.plugins;

/**
 * Stand-in for the outside decoder SDK's plugin type, which no registry serves. The project only
 * passes it on, so it declares no method.
 */
public interface SwiftPlugin {
}
