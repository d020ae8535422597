// Stand-in for Paper's API.
package com.destroystokyo.paper.event.server;

public record ServerTickEndEvent(double getTickDuration) {
}
