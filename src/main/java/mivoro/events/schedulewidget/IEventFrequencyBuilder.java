/*
 * A builder that hands back its recurrence as a union of temporal expressions.
 */
package mivoro.events.schedulewidget;

public interface IEventFrequencyBuilder {

    UnionTE create();
}
