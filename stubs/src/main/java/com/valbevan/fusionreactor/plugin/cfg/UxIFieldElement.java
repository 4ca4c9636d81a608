package com.valbevan.fusionreactor.plugin.cfg;

import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;

/**
 * Stand-in for the host's API: puts a template field on the form.
 */
public class UxIFieldElement extends UxPluginConfigurationElement {
	public final NumberField field;

	public UxIFieldElement(NumberField field) {
		super(field.label, field.key, field.description, field.value);
		this.field = field;
	}
}
