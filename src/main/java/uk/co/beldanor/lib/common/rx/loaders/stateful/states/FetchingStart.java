package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * The request has started.
 */
public class FetchingStart implements State {
}
