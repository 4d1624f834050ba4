/*
 * A plain Fragment holding a PriveMexService field and a bound flag, starting null and false.
 */
package app.settings;

import de.privemex.mobile.service.PriveMexService;

public class PriveMexServiceFragment extends androidx.fragment.app.Fragment {

    private PriveMexService service = null;
    private boolean serviceBound = false;

}
