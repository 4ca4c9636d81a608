package com.valbevan.fusionreactor.plugin.template.page.controls;

/**
 * Stand-in for the host's API: a control of a template page.
 */
public interface IControl {
	/**
	 * The checks a browser makes on a field before the form is posted.
	 */
	enum Validation {
		isPositiveInteger
	}
}
