// Stand-in for Forge 47's RenderLevelStageEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;

    public RenderLevelStageEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    public static class Stage {
        /**
         * This is the only stage in this stub; Forge's class defines many more, such as AFTER_SKY
         * and AFTER_LEVEL.
         */
        public static final Stage AFTER_WEATHER = new Stage("minecraft:after_weather");
        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        /** The stage's registry name, e.g. "minecraft:after_weather". */
        @Override
        public String toString() {
            return name;
        }
    }
}
