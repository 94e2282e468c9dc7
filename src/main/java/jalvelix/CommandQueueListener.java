/*
 * Callback contract for changes to a list of mesh commands: a full reset, one command added or
 * removed at an index, and completion.
 */
package jalvelix;

import java.util.ArrayList;

public interface CommandQueueListener{
    void onCommandsReset(ArrayList<MeshCommand> commands);
    void onCommandAdded(int index, MeshCommand command);
    void onCommandRemoved(int index, MeshCommand command);
    void onComplete();
}
