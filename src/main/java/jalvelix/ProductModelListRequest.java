/*
 * Fetches product models from productmodel/get, with the flag sent as beta=true or beta=false. The
 * reply is parsed into an ArrayList of ProductModelEntity and handed to handleResult.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public abstract class ProductModelListRequest extends ApiRequest<ArrayList<ProductModelEntity>> {
    public ProductModelListRequest(boolean beta) {
        addPath(String.format("productmodel/get?key=default&beta=%b", beta));
    }

    @Override
    public void onResult(String result) {
        handleResult(new GsonJsonUtil().fromJson(result, new TypeToken<ArrayList<ProductModelEntity>>() {}.getType()));
    }
}
