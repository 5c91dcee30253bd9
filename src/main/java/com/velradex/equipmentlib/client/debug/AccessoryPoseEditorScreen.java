/*
 * Shows a panel for tuning one accessory's seven transform values with sliders and the mouse
 * wheel. Each change reads the current values from AccessoryTransformStore, replaces one axis and
 * writes them back as a local value, while the item button cycles through
 * AccessoryTransformStore.seenKeys. Saving hands the selected key to AccessoryPoseSync's sender,
 * or when none is set puts AccessoryTransformStore.configLine into field_1774 instead.
 */
package com.velradex.equipmentlib.client.debug;

import com.velradex.equipmentlib.api.EquipmentLibAPI;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class AccessoryPoseEditorScreen extends class_437 {
	private record Axis(String label, float min, float max, float step) {}
	/**
	 * Ranges and wheel steps per axis, in the same order as values(): three offsets, three
	 * rotations, scale.
	 */
	private static final Axis[] AXES = {
			new Axis("Вбок", -2f, 2f, 0.01f),
			new Axis("Вверх", -2f, 2f, 0.01f),
			new Axis("Вперёд", -2f, 2f, 0.01f),
			new Axis("Наклон X", -180f, 180f, 1f),
			new Axis("Поворот Y", -180f, 180f, 1f),
			new Axis("Крен Z", -180f, 180f, 1f),
			new Axis("Размер", 0.1f, 3f, 0.01f)
	};
	private static final int PANEL_W = 190, ROW_H = 22;
	/**
	 * Null until the first cycleItem and whenever seenKeys is empty.
	 */
	private String itemKey;
	private final AxisSlider[] sliders = new AxisSlider[AXES.length];
	private String status = "";

	public AccessoryPoseEditorScreen() {
		super(class_2561.method_43470("Посадка аксессуара"));
	}

	private float[] values() {
		EquipmentLibAPI.DisplayItem.Transform t = AccessoryTransformStore.editable(itemKey);
		return new float[]{t.tx(), t.ty(), t.tz(), t.rotX(), t.rotY(), t.rotZ(), t.scale()};
	}

	private void setValue(int index, float value) {
		// Reads all seven values fresh so the other axes keep whatever the store currently holds.
		var v = values();
		v[index] = value;
		AccessoryTransformStore.setLocal(itemKey, new EquipmentLibAPI.DisplayItem.Transform(v[0], v[1], v[2], v[3], v[4], v[5], v[6]));
	}

	private void cycleItem() {
		List<String> keys = AccessoryTransformStore.seenKeys();
		if (keys.isEmpty()) {
			itemKey = null;
			return;
		}
		// indexOf gives -1 for a key no longer listed, so selection restarts at the first key;
		// with three keys, index 2 wraps to 0.
		int at = itemKey == null ? -1 : keys.indexOf(itemKey);
		itemKey = keys.get((at + 1) % keys.size());
	}

	@Override
	protected void method_25426() {
		// Only picks a key when none is selected, so a later call keeps the chosen item.
		if (itemKey == null) cycleItem();
		int x = this.field_22789 - PANEL_W - 8;
		int y = 34;
		for (int i = 0; i < AXES.length; i++) {
			int index = i;
			// Each slider starts from the stored value for its axis, clamped to the axis range.
			var slider = new AxisSlider(x, y, PANEL_W, 20, AXES[i], values()[i], value -> setValue(index, value));
			sliders[i] = slider;
			this.method_37063(slider);
			y += ROW_H;
		}
		y += 4;
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Предмет: " + (itemKey == null ? "нет надетых" : itemKey)),
						b -> {
							cycleItem();
							this.method_41843();
						})
				.method_46434(x, y, PANEL_W, 20).method_46431());
		y += 24;
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Сохранить всем"), b -> save())
				.method_46434(x, y, 110, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Сброс"), b -> {
					AccessoryTransformStore.clearLocal(itemKey);
					status = "вернул серверные значения";
					this.method_41843();
				})
				.method_46434(x + 114, y, 76, 20).method_46431());
		y += 24;
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Закрыть"), b -> this.method_25419())
				.method_46434(x, y, PANEL_W, 20).method_46431());
	}

	private void save() {
		if (itemKey == null) {
			status = "нечего сохранять";
			return;
		}
		if (AccessoryPoseSync.sender() == null) {
			if (this.field_22787 != null && this.field_22787.field_1774 != null)
				this.field_22787.field_1774.method_1455(AccessoryTransformStore.configLine(itemKey));
			status = "сервер не принимает — строка в буфере";
			return;
		}
		AccessoryPoseSync.sender().accept(itemKey);
		status = "отправлено на сервер";
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		for (int i = 0; i < sliders.length; i++) {
			var slider = sliders[i];
			if (slider != null && slider.method_25405(mouseX, mouseY)) {
				// The step is the axis step times the modifier, per unit of wheel amount; a
				// rotation axis with method_25441 true moves by 10.
				float step = AXES[i].step() * modifier();
				slider.nudge((float) verticalAmount * step);
				return true;
			}
		}
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	private float modifier() {
		// method_25442 is checked first, so when both are true the step shrinks to 0.1.
		if (method_25442()) return 0.1f;
		if (method_25441()) return 10f;
		return 1f;
	}

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
		int x = this.field_22789 - PANEL_W - 8;
		// For seven axes the panel ends at 270, and the hint and status lines sit at 250 and 264.
		int panelHeight = 34 + AXES.length * ROW_H + 82;
		context.method_25294(x - 6, 6, this.field_22789 - 2, panelHeight, 0xB0101014);
		context.method_27535(this.field_22793, this.field_22785, x, 14, 0xFFFFAA00);
		super.method_25394(context, mouseX, mouseY, deltaTicks);
		int infoY = 34 + AXES.length * ROW_H + 76;
		String hint = method_25442() ? "шаг ×0.1" : method_25441() ? "шаг ×10" : "колесо — точно";
		context.method_27535(this.field_22793, class_2561.method_43470(hint), x, infoY - 14, 0xFF8899AA);
		if (!status.isEmpty())
			context.method_27535(this.field_22793, class_2561.method_43470(status), x, infoY, 0xFF88CC88);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	/** Ползунок одной оси; положение хранится нормализованным в [0, 1]. */
	private static final class AxisSlider extends class_357 {
		private final Axis axis;
		private final Consumer<Float> apply;

		AxisSlider(int x, int y, int width, int height, Axis axis, float current, Consumer<Float> apply) {
			super(x, y, width, height, class_2561.method_43473(), normalize(axis, current));
			this.axis = axis;
			this.apply = apply;
			method_25346();
		}

		/**
		 * Clamps, then maps into [0, 1]; on a rotation axis 90 becomes (90 + 180) / 360 = 0.75.
		 */
		private static double normalize(Axis axis, float value) {
			double clamped = Math.max(axis.min(), Math.min(axis.max(), value));
			return (clamped - axis.min()) / (axis.max() - axis.min());
		}

		private float current() {
			// Inverse of normalize: position 0.75 on a rotation axis gives -180 + 0.75 * 360 = 90.
			return (float) (this.axis.min() + this.field_22753 * (this.axis.max() - this.axis.min()));
		}

		void nudge(float delta) {
			// Clamps through normalize, so nudging past an end stops at it, then refreshes the
			// label and pushes the value through apply.
			this.field_22753 = normalize(axis, current() + delta);
			method_25346();
			method_25344();
		}

		@Override
		protected void method_25346() {
			this.method_25355(class_2561.method_43470(axis.label() + ": " + String.format(Locale.ROOT, "%.3f", current())));
		}

		@Override
		protected void method_25344() {
			// Sends every slider change to setValue through the consumer given at construction.
			apply.accept(current());
		}
	}
}
