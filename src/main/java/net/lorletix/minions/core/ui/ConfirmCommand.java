package net.lorletix.minions.core.ui;

import java.util.List;

import net.lorletix.minions.MinionsCore;
import net.lorletix.minions.core.command.CommandCtx;
import net.lorletix.minions.core.command.ShadowCommand;

/**
 * Hidden answer endpoint behind the confirm buttons: {@code /smnconfirm <token>}
 * confirms a pending action and {@code /smnconfirm annulla-<token>} cancels it.
 * The token is the short id {@link ConfirmService} hands out; it is not listed
 * by tab-completion.
 */
public final class ConfirmCommand extends ShadowCommand {

    private final ConfirmService confirmations;

    public ConfirmCommand(MinionsCore core, ConfirmService confirmations) {
        super(core, "smnconfirm");
        this.confirmations = confirmations;
        description("Risponde a una richiesta di conferma (lo usano i pulsanti in chat)");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        String token = ctx.str(0);
        if (token == null) {
            core.messages().send(ctx.sender(), "confirm.expired");
            return;
        }
        confirmations.answer(ctx.player(), token);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of(); // deliberately hidden from tab-completion
    }
}
