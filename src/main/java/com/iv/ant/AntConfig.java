package com.iv.ant;

/**
 * Build switches of the agent.
 */
public final class AntConfig {
	/** Verbose logging of the agent's classes. */
	public static final boolean DebugLog = false;
}
