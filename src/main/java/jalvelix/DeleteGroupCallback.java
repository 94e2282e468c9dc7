/*
 * Adapts a cloud group-delete reply to a RequestCallback, reporting true on any result and
 * logging, then forwarding, the error code and message on failure.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;

class DeleteGroupCallback implements ResultCallback<GroupRecord> {
    final RequestCallback callback;
    final GroupHandlerImpl groupHandler;

    DeleteGroupCallback(GroupHandlerImpl groupHandler, RequestCallback callback) {
        this.groupHandler = groupHandler;
        this.callback = callback;
    }

    @Override
    public void onResult(GroupRecord record) {
        // The returned record is ignored; completion alone means success.
        callback.onSuccess(true);
    }

    @Override
    public void onError(int code, String msg) {
        ILogR.D("GroupHandler", "delete 2 failure");
        callback.onFailure(code, msg);

    }
}
