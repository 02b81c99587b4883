package kd.bos.entity.operate.interaction;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.operate.interaction.InteractionContext，操作需要用户确认时的提示。 */
public class InteractionContext {

    private final String simpleMessage;

    public InteractionContext(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
