package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * A step of a loading stream.
 */
public interface State {
}
