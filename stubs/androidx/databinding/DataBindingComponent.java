// Stand-in for the androidx.databinding runtime (not served by a registry here): the component
// type that the generated binding classes pass along. The app's layouts bind no adapters, so it
// has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
