/*
 * Immutable record of one matched purchase, holding the Product it maps to and its purchase token.
 */
package app.billing;

public class Purchase {
    
    public final BillingManager.Product product;
    public final String token;
    
    public Purchase(BillingManager.Product product, long time, String token) {
        this.product = product;
        this.token = token;
    }
    
}
