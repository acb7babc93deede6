/*
 * Describes one setup step as a value: its type, order, title, description, button text, icon
 * resource and an optional Notice. Equality and hashing cover all seven fields.
 */
package app.setup;

import java.util.Objects;

import app.core.Notice;

public record Step(StepType type, int order, String title, String description, String buttonText, int iconRes, Notice setupStep) {

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Step)) {
            return false;
        }
        Step other = (Step) o;
        // equals uses Objects.equals for the strings and the Notice, so two nulls compare as
        // equal.
        return type == other.type && order == other.order && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(buttonText, other.buttonText)
                && iconRes == other.iconRes && Objects.equals(setupStep, other.setupStep);
    }

    @Override
    public int hashCode() {
        // Each field is added and then multiplied by 31, as in Page. hashCode calls type, title,
        // description and buttonText directly, so only setupStep may be null here, and a null
        // setupStep adds 0.
        int result = type.hashCode() * 31;
        result = (Integer.hashCode(order) + result) * 31;
        result = (title.hashCode() + result) * 31;
        result = (description.hashCode() + result) * 31;
        result = (buttonText.hashCode() + result) * 31;
        result = (Integer.hashCode(iconRes) + result) * 31;
        return result + (setupStep == null ? 0 : setupStep.hashCode());
    }

    @Override
    public String toString() {
        return "Step(type=" + type + ", order=" + order + ", title=" + title + ", description=" + description
                + ", buttonText=" + buttonText + ", iconRes=" + iconRes + ", setupStep=" + setupStep + ")";
    }
}
