package eu.lordedor.serena.presentation.components;

/**
 * Componente che non produce nulla.
 */
public class EmptyComponent extends PageComponent {

	public EmptyComponent() {
	}

	public String getContent() {
		return "";
	}
}
