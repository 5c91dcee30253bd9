// Stand-in for GeckoLib 4: animation manager of one animatable instance. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** The animation controllers of one animatable instance, by name. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<?>> animationControllers = new LinkedHashMap<>();

    /** Lets the animatable register its controllers into this new manager. */
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    /** The live map of this manager's controllers, by controller name. */
    public Map<String, AnimationController<?>> getAnimationControllers() {
        return this.animationControllers;
    }

    /** Adds controllers to, and removes them from, the manager it was made for. */
    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        public ControllerRegistrar(AnimatableManager<?> manager) {
            this.manager = manager;
        }

        /** Adds each controller under its name; a controller with the same name is replaced. */
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers)
                this.manager.animationControllers.put(controller.getName(), controller);
            return this;
        }

        public ControllerRegistrar remove(String name) {
            this.manager.animationControllers.remove(name);
            return this;
        }
    }
}
