/*
 * Holds an ordered copy of mesh commands and a cursor into it. Callers read the command at the
 * cursor with current() and step forward with advance(), and both return null once the cursor is
 * past the end. The constructor copies the commands out of the given LinkedList, so later changes
 * to that list don't reach the queue, but setCommands swaps in the caller's own list. A running
 * flag, a payload byte array and a listener are stored here, but none of these methods reads them.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.LinkedList;

public class CommandQueue {
    /**
     * Starts true and changes only through setRunning.
     */
    private boolean running = true;
    private int index;
    private byte[] payload;
    private ArrayList<MeshCommand> commands = new ArrayList<>();
    private  CommandQueueListener listener;


    /**
     * The cursor starts at 0, so the first command is available through current() before any
     * advance.
     */
    public CommandQueue(LinkedList<MeshCommand> queueCommand, CommandQueueListener listener){
        commands.addAll(queueCommand);
        index = 0;
        this.listener = listener;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * The cursor moves before the read. With 3 commands and the cursor at 2, the cursor becomes 3
     * and the call returns null, and each further call keeps raising the cursor.
     */
    public MeshCommand advance(){
        index += 1;
        if(index < commands.size()){
            return commands.get(index);
        } else {
            return null;
        }
    }

    public MeshCommand current(){
        if(index < commands.size()){
            return commands.get(index);
        } else {
            return null;
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ArrayList<MeshCommand> getCommands() {
        return commands;
    }

    public void setCommands(ArrayList<MeshCommand> commands) {
        this.commands = commands;
    }

    public CommandQueueListener getListener() {
        return listener;
    }

    public void setListener(CommandQueueListener listener) {
        this.listener = listener;
    }
}
