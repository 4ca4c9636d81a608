/*
 * Holds a number field's fixed values and collects validations added to it, in order.
 */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's API: a number field of a template form, with its unit.
 */
public class NumberField {
	public enum NumberFieldType {
		POSITIVE_INTEGER
	}

	public final String key;
	public final String label;
	public final String value;
	public final String unit;
	public final String description;
	public final NumberFieldType type;
	public final List<IControl.Validation> validations = new ArrayList<>();

	public NumberField(String key, String label, String value, String unit, String description, NumberFieldType type) {
		this.key = key;
		this.label = label;
		this.value = value;
		this.unit = unit;
		this.description = description;
		this.type = type;
	}

	public void addKnownValidation(IControl.Validation validation) {
		validations.add(validation);
	}
}
