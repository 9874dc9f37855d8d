/*
 * Enumerates five game states, from Initialized through Idle, as ordered constants.
 */
package org.raltalix.dorian2;

enum GLGameState 
{
	Initialized,
	Running,
	Paused,
	Finished,
	Idle
}
