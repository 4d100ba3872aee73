package standin;

import com.atlassian.business.insights.utils.Product;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Stand-in: starts the stand-in product chosen by the {@code product} system property before the ITs run and stops it
 * after. It starts only where the build asks for it, with {@code standin.skip=false}; {@code -Dstandin.skip=true} runs
 * the ITs against a real product at the base URL instead.
 */
public class StandInSessionListener implements LauncherSessionListener {

    private StandInServer standIn;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        if (!"false".equals(System.getProperty("standin.skip"))) {
            return;
        }
        String productId = System.getProperty("product", "refapp");
        Product product = Arrays.stream(Product.values())
                .filter(candidate -> candidate.getProductId().equals(productId))
                .findFirst()
                .orElse(Product.REFAPP);
        try {
            standIn = StandInServer.start(product);
        } catch (IOException e) {
            throw new UncheckedIOException("The stand-in for " + productId + " could not start at " + product.getBaseUrl(), e);
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        if (standIn != null) {
            standIn.stop();
        }
    }
}
